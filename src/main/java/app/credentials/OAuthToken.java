/*
 * Holds an access token, a refresh token and an expiry time, with every field read and write done
 * under one shared lock. Setters return the same instance so calls can be chained. Equality,
 * hashing and the string form all read the three values through the locking getters.
 */
package app.credentials;

import com.google.api.client.util.Objects;

import java.io.Serializable;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class OAuthToken implements Serializable {

  /**
   * Each accessor takes this lock on its own, so a caller that reads two fields one after the
   * other may see values from different updates.
   */
  private final Lock lock = new ReentrantLock();

  private String accessToken;
  private String refreshToken;
  /**
   * Boxed, so it stays null until an expiry is set.
   */
  private Long expirationTimeMilliseconds;

  public OAuthToken() {
  }

  public String getAccessToken() {
    lock.lock();
    try {
      return accessToken;
    } finally {
      lock.unlock();
    }

  }

  public Long getExpirationTimeMilliseconds() {
    lock.lock();
    try {
      return expirationTimeMilliseconds;
    } finally {
      lock.unlock();
    }
  }

  public String getRefreshToken() {
    lock.lock();
    try {
      return refreshToken;
    } finally {
      lock.unlock();
    }
  }

  public OAuthToken setAccessToken(String accessToken) {
    lock.lock();
    try {
      this.accessToken = accessToken;
    } finally {
      lock.unlock();
    }
    return this;
  }

  @Override
  public int hashCode() {
    // Hashes the same three values that equals compares, so equal tokens always give equal hashes.
    return Arrays.hashCode(new Object[]{getAccessToken(), getRefreshToken(),
        getExpirationTimeMilliseconds()});
  }

  public OAuthToken setExpirationTimeMilliseconds(Long expirationTimeMilliseconds) {
    lock.lock();
    try {
      this.expirationTimeMilliseconds = expirationTimeMilliseconds;
    } finally {
      lock.unlock();
    }

    return this;
  }

  public OAuthToken setRefreshToken(String refreshToken) {
    lock.lock();
    try {
      this.refreshToken = refreshToken;
    } finally {
      lock.unlock();
    }
    return this;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(OAuthToken.class).add("accessToken", getAccessToken())
        .add("refreshToken", getRefreshToken())
        .add("expirationTimeMilliseconds", getExpirationTimeMilliseconds()).toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof OAuthToken)) {
      return false;
    }
    OAuthToken object = (OAuthToken) o;
    // Objects.equal treats two nulls as equal, so two new tokens with nothing set compare equal.
    return Objects.equal(getAccessToken(), object.getAccessToken()) && Objects.equal(getRefreshToken(),
        object.getRefreshToken()) && Objects.equal(getExpirationTimeMilliseconds(),
        object.getExpirationTimeMilliseconds());
  }
}
