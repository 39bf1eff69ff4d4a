/*
 * Records one role held by a user, either directly or through another role, together with its
 * validity dates and a flag for new assignments; toString renders it as one line of text.
 */
package ac.analysis;

import cn.Role;

public class RoleAssignment {
    public int id;
    public Role role;
    public Role indirect = null;
    public String from_dat;
    public String to_dat;
    public boolean isNew;
    
    private RoleAssignment( boolean isNew, Role role, String from, String to ){
       this.role = role; 
       this.isNew = isNew;
       this.from_dat = from;
       this.to_dat = to;
    }
    
    public static RoleAssignment direct( Role role, boolean isNew, String from_date, String to_date ){
        return new RoleAssignment( isNew, role, from_date, to_date );
    }
    
    /**
     * The role field receives directRole and indirect receives indirectRole, so toString prints
     * them as "<directRole> indirect from <indirectRole>".
     */
    public static RoleAssignment indirect( Role directRole, Role indirectRole, boolean isNew, String from_date, String to_date ){
       RoleAssignment r = new RoleAssignment(isNew, directRole, from_date, to_date);
       r.indirect = indirectRole;
       return r;
    }
    
    @Override
    public String toString(){
        String s = "";
        if( isNew ){
            s += "NEW ";
        }
        s += role.name;
        if( indirect != null ){
            s += " indirect from " + indirect.name;
        }
        if( from_dat != null ){
            s += " valid from " + from_dat;
        }
        if( to_dat != null ){
            s += " valid to " + to_dat;
        }
        return s;
    }
}
