/*
 * Response body holding a single message string.
 */
package kr.co.solvobex.spww.common.api.response;

public class ErrorResponse
{
    public String message;
}
