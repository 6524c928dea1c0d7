/*
 * Abstract base that joins three interfaces and declares no members of its own.
 */
package app.credentials;

import http.DebugConfig;
import http.Identifiable;
import http.Marked;

public abstract class CredentialsBase implements Identifiable, DebugConfig, Marked {

}
