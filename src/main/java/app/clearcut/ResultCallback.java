/*
 * Single-method contract that turns a ClientRequest into an x0.g_2 value.
 */
package app.clearcut;

public interface ResultCallback {
    x0.g_2 resolve(ClientRequest clientRequest);
}
