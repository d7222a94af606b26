/*
 * Response pairing a User object with an access token string.
 */
package kr.co.solvobex.spww.common.api.response;

import kr.co.solvobex.spww.common.model.User;

public class AuthResponse
{
    public User user;
    public String accessToken;
}
