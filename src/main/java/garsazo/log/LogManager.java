/*
 * Gives one shared holder for a java.util.logging Logger. The holder starts on the global logger
 * with parent handlers turned off. A single init call may switch it to a named logger, optionally
 * adding a UDP handler. File and UDP handlers attach to whichever logger is current when they are
 * added, so add them after init.
 */
package garsazo.log;

import java.io.IOException;
import java.net.SocketException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LogManager {
    private static LogManager INSTANCE = new LogManager();

    public static LogManager instance() {
        return INSTANCE;
    }

	public LogManager() {
		this.logger = Logger.getGlobal();
		this.logger.setUseParentHandlers(false);
	}

    public void init(final String loggerName) {
		// Only the first init takes effect; later calls with other names are ignored.
		if (!this.initialized) {
            this.logger = Logger.getLogger(loggerName);
            this.initialized = true;
		}
    }

    public void init(final String loggerName, final String serverIp, final int serverPort) throws SocketException {
        if (!this.initialized) {
            // This call already sets initialized, so the UDP handler is added only in the same
            // first call.
            this.init(loggerName);
            this.addUdpHandler(serverIp, serverPort);
            this.initialized = true;
        }
    }

    public void addUdpHandler(final String serverIp, final int serverPort) throws SocketException {
		UdpHandler udpHandler = new UdpHandler(serverIp, serverPort);
		this.logger.addHandler(udpHandler);
	}

    public void addFileHandler(final String pattern, final int limit, final int count, final boolean append) {
        FileHandler fileHandler = null;

        try {
            // limit caps each file in bytes, count is how many rotating files the pattern yields,
            // and append keeps existing content.
            fileHandler = new FileHandler(pattern, limit, count, append);
        } catch (SecurityException e) {
            // On failure the stack trace is printed and no handler is added; nothing is thrown to
            // the caller.
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        fileHandler.setFormatter(new SimpleFormatter());
        this.logger.addHandler(fileHandler);
    }

	public Logger getLogger() {
		return this.logger;
	}

	private Logger logger = null;
    private Boolean initialized = false;
}
