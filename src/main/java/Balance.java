// Per-test tuning tables, indexed by the slotOrder value of a test (0..11):
// 0 RaceScreen, 1 PathPuzzleLevel, 2 EquationScreen, 3 ChoiceMenu, 4 PathPuzzle,
// 5 DigitRecallScreen, 6 MemoryGridScreen, 7 LinkPuzzle (mode 1), 8 ArrowPanel,
// 9 ArrowSequenceScreen, 10 LinkPuzzle (mode 0), 11 ColorPairsLevel.
// The original tuning was lost with the rest of the game: these values were chosen
// by reading what each test does with them, so that every test can be played and
// scores on a similar scale.
public final class Balance {

	// timing base in ms, copied to GameScreen.bonusLimit (the memorize phase); also:
	// 0 the time a number takes to cross the race board, 2 the operator slide,
	// 4 the obstacle display before its last second, 5 the light and gap per digit,
	// 9 the memorize phase before 400 ms per arrow, 10 the tiles' display before 250 ms per tile
	public static final int[] bonusLimits = {
		6000, 3000, 400, 3000, 3000, 600, 2500, 3500, 3000, 1500, 3500, 3000
	};

	// a test's length in ms of answering time (its time bar)
	public static final int[] maxProgresses = {
		75000, 90000, 75000, 60000, 90000, 75000, 60000, 75000, 75000, 75000, 75000, 90000
	};

	// difficulty growth: 0, 2 and 9 multiply attempts by it, the others divide by it
	// (attempts per step), so it must never be 0
	public static final int[] multipliers = {
		1, 2, 1, 3, 3, 1, 3, 3, 2, 1, 2, 2
	};

	// demo: delay in ms before its first key (3 must stay above ChoiceMenu's 2000 ms start)
	public static final int[] dropIntervalMaxes = {
		3000, 1500, 2000, 2600, 1000, 800, 1200, 1500, 2000, 800, 1500, 2500
	};

	// demo: interval in ms between keys, and how long a key lights (at most 400 ms)
	public static final int[] dropIntervals = {
		500, 600, 600, 500, 500, 600, 500, 500, 500, 500, 500, 500
	};

	// false for the arrow games (1, 3, 4, 8, 9): they show the arrow pad in the demo
	public static final boolean[] timedFlags = {
		true, false, true, false, false, true, true, true, false, false, true, true
	};

	// final score = score * factor / 9: evens out how fast each test earns points
	public static final int[] scoreFactors = {
		70, 95, 60, 40, 95, 55, 40, 50, 50, 60, 55, 105
	};

	// right answers in a row that earn the streak bonus
	public static final int[] streakLengths = {
		5, 3, 5, 6, 3, 4, 5, 5, 5, 4, 5, 4
	};
}
