package com.torvevia.datafederator.server.util;

/**
 * PasswordEncrypter
 * 
 * Prompt an encrypted value from a plain text password.
 */
public class PasswordEncrypter {
  /**
   * Prompts an encrypted value from a given plain text password
   * 
   * @param args
   *          <br>
   *          args[0] : a plain text password <br>
   *          The program prompts the encrypted value
   */
  public static void main(String[] args) {
    // Exactly one argument is required. Otherwise usage is printed and the exit status is 1.
    if (args.length != 1) {
      usage();
      System.exit(1);
    }
    // Util.encrypt hashes with SHA-1, so the same password always prints the same value.
    String encryptedPassword = Util.encrypt(args[0]);
    System.out.println("Encrypted password: " + encryptedPassword);

    System.exit(0);
  }

  private static void usage() {
    System.err.println("Usage: java PasswordEncrypter <password>");
    System.err.println();
  }
}
