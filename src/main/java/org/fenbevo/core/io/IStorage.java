package org.fenbevo.core.io;

/**
 * A set of named entries that can be read and written.
 */
public interface IStorage {

    IInputSource getInputSource();

    IOutputTarget getOutputTarget();

}
