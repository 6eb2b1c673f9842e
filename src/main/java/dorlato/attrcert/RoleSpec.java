/*
 * Pairs a role authority name list with a role name, tagged 0 and 1, and rebuilds its components
 * on each getEncoded so setter replacements carry these tags.
 */
package dorlato.attrcert;

import dorlato.asn1.Sequence;
import dorlato.x509.GeneralName;
import dorlato.x509.GeneralNames;

public class RoleSpec extends Sequence {
    private GeneralNames roleAuthority = new GeneralNames("roleAuthority");
    private GeneralName roleName = new GeneralName("roleName");

    public RoleSpec(String id) {
        super(id);
        addFields();
    }

    public void setRoleName(GeneralName roleName) {
        this.roleName = roleName;
    }

    public void setRoleAuthority(GeneralNames roleAuthority) {
        this.roleAuthority = roleAuthority;
    }

    public GeneralNames getRoleAuthority() {
        return roleAuthority;
    }

    protected void addFields() {
        super.addComponent(roleAuthority);
        roleAuthority.setIndefinite(true);
        roleAuthority.setForm(1);
        roleAuthority.setTagClass((byte) -128);
        roleAuthority.setTagNumber(0);
        // The name gets form, class and tag number but no indefinite flag, unlike the authority
        // above. Settings live on the objects, so a replacement from a setter receives them again
        // on the next rebuild.
        super.addComponent(roleName);
        roleName.setForm(1);
        roleName.setTagClass((byte) -128);
        roleName.setTagNumber(1);
    }

    public GeneralName getRoleName() {
        return roleName;
    }

    @Override
    public byte[] getEncoded() {
        super.clearComponents();
        addFields();
        return super.getEncoded();
    }
}
