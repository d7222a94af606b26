/*
 * Checked exception that carries only a message string.
 */
package kr.co.solvobex.spww.common.api;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
