package com.renlara.sdk.other;

/**
 * Base of the models exchanged with the server as JSON.
 */
public abstract class BaseModel {
}
