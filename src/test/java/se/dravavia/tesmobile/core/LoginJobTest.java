package se.dravavia.tesmobile.core;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import se.dravavia.tesmobile.AppTestBase;

public class LoginJobTest extends AppTestBase {

	@Test
	public void loginPicksTheTeamAndShowsTheServiceUsers() {
		login("anna", "anna123", 0);
		assertTrue(host.screen(), host.waitFor(10000, () -> host.screen().contains("Karin Lund")));
	}
}
