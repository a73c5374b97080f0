/*
 * Stand-in for the sign-in service's account manager, which cannot be had here. Nobody is ever
 * signed in: the primary account has no properties, is not authenticated and is no CN user.
 */
package net.fenbevo.core;

public class AccountManager {

    private static final Account PRIMARY_ACCOUNT = new Account();

    public static Account getPrimaryAccount() {
        return PRIMARY_ACCOUNT;
    }

    public static class Account {

        public Object getProperty(String key) {
            return null;
        }

        public boolean isAuthenticated() {
            return false;
        }

        public boolean isCnUser() {
            return false;
        }

    }

}
