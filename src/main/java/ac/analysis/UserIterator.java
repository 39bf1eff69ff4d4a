package ac.analysis;

import cn.SapUser;

/**
 * UserIterator is the basis of a list (or massive list) of Sap Users, loaded
 * into this class intelligently.
 */

public interface UserIterator {
    /**
     * The interface itself uses neither PORTION_SIZE nor DUMMYUSER. Implementations may use them.
     */
    public final static int PORTION_SIZE = 250;
    public final static String DUMMYUSER = "dummy";

    public SapUser nextUser();
    public boolean hasNext();
    public int getTotal();
}
