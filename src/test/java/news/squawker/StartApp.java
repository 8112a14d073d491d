package news.squawker;

import news.squawker.activity.MainActivity;
import news.squawker.activity.RegisterUserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as a new user does, against the server stand-in, and prints what each screen shows.
 * Run by the README's start command only (mvn test -Dtest=StartApp).
 */
public class StartApp extends SquawkerTestCase {

	@Test
	public void start() throws Exception {
		// Settled so the start-up has queued the registration screen that started takes next.
		MainActivity main = settled(Robolectric.buildActivity(MainActivity.class).setup().get());
		System.out.println("=== Main screen ===\n" + screenText(main.getWindow().getDecorView()));
		RegisterUserActivity register = started(main, RegisterUserActivity.class);
		System.out.println("=== Registration screen (a fresh install has no registration) ===\n"
				+ screenText(register.getWindow().getDecorView()));
	}
}
