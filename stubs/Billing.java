/**
 * Stand-in for the operator's pay service that the "More" purchase asks; the real one is not
 * rebuilt. It answers unpaid: nothing is ever bought, and only a test's own call may set paid.
 */
final class Billing {
	static boolean paid = false;

	static boolean pay( ) {
		return paid;
	}
}
