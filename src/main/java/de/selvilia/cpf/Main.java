/*
 * Loads the settings before anything else, then builds the Swing window and, from its event-thread
 * setup, starts the main service that signs in and runs the slideshow.
 */
package de.selvilia.cpf;

import de.selvilia.cpf.framework.ServiceLocator;
import de.selvilia.cpf.services.MainService;
import de.selvilia.cpf.services.SwingService;
import de.selvilia.cpf.settings.Settings;

public class Main {
	public static void main(String[] args) {
		Settings.getInstance().getConfig();

		SwingService swingService = ServiceLocator.get(SwingService.class);
		swingService.initialize(() -> {
			MainService mainService = ServiceLocator.get(MainService.class);
			mainService.initialize();
		});
	}
}
