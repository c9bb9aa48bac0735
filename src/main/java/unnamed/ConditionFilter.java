/*
 * Item predicates built on inherited type checks; enabled and visible share one rule: no base
 * type.
 */
package unnamed;

public final class ConditionFilter extends NumberEncoder {

	public final boolean isNotOne(byte b,Item ui) {return (b!=1)&& !hasExtendedType(ui);}
	public final boolean isEnabled(Item ui) {return !hasBaseType(ui);}
	public final boolean isVisible(Item ui) {return !hasBaseType(ui);}
}
