/*
 * Fixed holder pairing two PersonPresentation objects with the marriage, separation and divorce
 * dates as plain strings; all values are set once in the constructor and only read afterwards.
 */
package familytree.data;

public class MarriagePresentation
{
	private PersonPresentation bride;

	private PersonPresentation groom;

	private String dateOfMarriage;

	private String dateOfSeparation;

	private String dateOfDivorce;

	public MarriagePresentation(PersonPresentation bride, PersonPresentation groom,
		String dateOfMarriage, String dateOfSeparation, String dateOfDivorce)
	{
		this.bride = bride;
		this.groom = groom;
		this.dateOfMarriage = dateOfMarriage;
		this.dateOfSeparation = dateOfSeparation;
		this.dateOfDivorce = dateOfDivorce;
	}

	public PersonPresentation getBride()
	{
		return bride;
	}

	public PersonPresentation getGroom()
	{
		return groom;
	}

	public String getDateOfMarriage()
	{
		return dateOfMarriage;
	}

	public String getDateOfSeparation()
	{
		return dateOfSeparation;
	}

	public String getDateOfDivorce()
	{
		return dateOfDivorce;
	}
}
