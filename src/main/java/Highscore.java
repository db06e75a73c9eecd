/**
 * Holds one highscore entry (user id, name, score and two flags) and renders it as a single
 * self-closing XML element through toString, escaping the two text attributes so that quotes or
 * ampersands in a name cannot break the markup.
 */
public class Highscore
{

	private String userid;

	private String name;

	private int value;

	private boolean female;

	private boolean level20;

	public Highscore(String userid, String name, int value, boolean female, boolean level20)
	{
		// Both constructors copy the strings with new String, so a null userid or name throws
		// NullPointerException here.
		this.userid = new String(userid);
		this.name = new String(name);
		this.value = value;
		this.female = female;
		this.level20 = level20;
	}

	public Highscore(Highscore highscore)
	{
		userid = new String(highscore.userid);
		name = new String(highscore.name);
		value = highscore.value;
		female = highscore.female;
		level20 = highscore.level20;
	}

	private static String escapeAttribute(String text)
	{
		// Capacity starts at the input length and grows as entities are added, e.g. a&b becomes
		// a&amp;b, seven characters.
		StringBuilder builder = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
				case '&': builder.append("&amp;"); break;
				case '<': builder.append("&lt;"); break;
				case '>': builder.append("&gt;"); break;
				case '"': builder.append("&quot;"); break;
				case '\'': builder.append("&apos;"); break;
				default: builder.append(c);
			}
		}
		return builder.toString();
	}

	public String toString()
	{
		// Produces e.g. <highscore userid="7" name="Ann" value="120" female="true"
		// level20="false"/>; the number and booleans need no escaping.
		return "<highscore userid=\"" +
			   escapeAttribute(userid) +
			   "\" name=\"" +
			   escapeAttribute(name) +
			   "\" value=\"" +
			   value +
			   "\" female=\"" +
			   female +
			   "\" level20=\"" +
			   level20 +
			   "\"/>";
	}

	public String getUserID()
	{
		return userid;
	}

	public String getName()
	{
		return name;
	}

	public int getValue()
	{
		return value;
	}

	public boolean isFemale()
	{
		return female;
	}

	public boolean isLevel20()
	{
		return level20;
	}

}
