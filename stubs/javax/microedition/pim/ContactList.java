/*
 * Stand-in for javax.microedition.pim.ContactList (JSR-75 PIM optional package), which
 * MicroEmulator 2.0.4 does not provide. No members of its own are used.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
