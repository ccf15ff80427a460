package me.welbevik.unbound;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/// Opt-in log level via `-Dunbound.log=<level>` (DEBUG/INFO/WARN/...). Unset,
/// this changes nothing and the mod logs at the loader default. Set, it floors the
/// mod's own logger to that level at runtime. Failures reaching the Log4j2 backend
/// are swallowed, so logging config never breaks loading.
final class ModLog {
	private ModLog() {
	}

	static void configure() {
		final String raw = System.getProperty("unbound.log");
		if (raw == null || raw.isBlank()) {
			return;
		}

		try {
			// Passing false asks for an existing context rather than a new one. Any other logging
			// backend fails this check and keeps the defaults.
			if (!(LogManager.getContext(ModLog.class.getClassLoader(), false) instanceof LoggerContext ctx)) {
				return;
			}

			// An unknown level name falls back to DEBUG instead of failing, so
			// -Dunbound.log=verbose logs at DEBUG.
			apply(ctx, Level.toLevel(raw.trim(), Level.DEBUG));
		} catch (RuntimeException | LinkageError e) {
			// no usable Log4j2 backend: keep the default logging
		}
	}

	private static void apply(LoggerContext ctx, Level level) {
		final Configuration cfg = ctx.getConfiguration();
		final LoggerConfig root = cfg.getRootLogger();
		// Additivity is off, so nothing reaches the root's appenders; copying them below is what
		// makes the output appear at all.
		final LoggerConfig mine = new LoggerConfig("Unbound", level, false);
		root.getAppenders().values().forEach(a -> mine.addAppender(a, null, null));
		// Removes the old entry first so a repeated configure replaces it rather than keeping the
		// first one.
		cfg.removeLogger("Unbound");
		cfg.addLogger("Unbound", mine);
		ctx.updateLoggers();
	}
}
