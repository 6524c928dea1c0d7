/*
 * Immutable holder for a single unit name, with a readable toString.
 */
package app.model;

public class ItemUnit {
    private String unitName;

    public ItemUnit(String unitName) {
        this.unitName = unitName;
    }

    public String getUnitName() {
        return unitName;
    }

    @Override
    public String toString() {
        return "ItemUnitContent{" +
                "unitName='" + unitName + '\'' +
                '}';
    }
}
