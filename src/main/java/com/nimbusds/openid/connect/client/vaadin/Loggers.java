package com.nimbusds.openid.connect.client.vaadin;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Central place to get hold of application loggers. Uses Apache Log4j 2.
 */
class Loggers {
	
	
	/**
	 * The main application logger.
	 */
	static final Logger MAIN = LogManager.getLogger("MAIN");
}
