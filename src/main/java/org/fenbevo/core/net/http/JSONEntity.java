package org.fenbevo.core.net.http;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A request body holding one JSON object, encoded in UTF-8.
 */
public class JSONEntity {

    private final JSONObject object;

    public JSONEntity(JSONObject object) {
        this.object = object;
    }

    public String getContentType() {
        return "application/json; charset=UTF-8"; //$NON-NLS-1$
    }

    public byte[] getContent() {
        return object.toString().getBytes(StandardCharsets.UTF_8);
    }

}
