/*
 * Three orderings for parents and spouses: as given, mothers first, fathers first.
 */
package familytree.data;

public enum ParentsAndSpousesSortEnum
{
	IN_ORDER,
	MOTHERS_FIRST,
	FATHERS_FIRST
}
