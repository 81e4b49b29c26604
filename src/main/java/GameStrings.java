/**
 * Static display texts shared as fields; each prefix ends in a space, separating it from anything
 * appended.
 */
class GameStrings
{
	static String highScoreTitle = "High Scores";
	static String nameLabel = "Name";
	static String bonusPrefix = "Bonus ";
	static String levelPrefix = "Level ";
	static String levelClearText = "Cleared!";
	static String scorePrefix = "Score ";
	static String rowsPrefix = "Rows ";
}
