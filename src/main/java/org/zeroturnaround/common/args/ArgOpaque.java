package org.zeroturnaround.common.args;

/**
 * An argument that is a single token, such as {@code -noverify}.
 */
public class ArgOpaque extends Arg {

  private final String token;

  public ArgOpaque(String token) {
    this.token = token;
  }

  @Override
  public boolean matches(String token) {
    return this.token.equals(token);
  }

  @Override
  public String format(ArgFormatter formatter) {
    return token;
  }
}
