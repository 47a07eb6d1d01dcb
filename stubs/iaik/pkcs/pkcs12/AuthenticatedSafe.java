// Replacement for the outside crypto library's class iaik.pkcs.pkcs12.AuthenticatedSafe: a safe of a
// PKCS#12 file, holding safe bags.
package iaik.pkcs.pkcs12;

public class AuthenticatedSafe {

  private SafeBag[] bags;

  public AuthenticatedSafe(SafeBag[] bags) {
    this.bags = bags;
  }

  public SafeBag[] getSafeBags() {
    return bags;
  }
}
