/*
 * Abstract base for API model objects; it adds nothing to GenericData's key-value storage.
 */
package app.credentials;

import com.google.api.client.util.GenericData;

public abstract class ApiModelBase extends GenericData {}
