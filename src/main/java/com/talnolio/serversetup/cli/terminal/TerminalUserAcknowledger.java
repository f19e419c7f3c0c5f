/*
 * Prints the request with a "(Y/N)" prompt and reads one line at a time from the reader, asking
 * again until the answer is recognised. A closed input raises EOFException instead of looping
 * forever.
 */
package com.talnolio.serversetup.cli.terminal;

import com.talnolio.serversetup.investigator.assertions.Assertion;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Locale;

public class TerminalUserAcknowledger implements UserAcknowledger {
    private final PrintStream writer;
    private final Reader reader;

    public TerminalUserAcknowledger(PrintStream writer, Reader reader) {
        Assertion.notNulls(writer, reader);
        this.writer = writer;
        this.reader = reader;
    }

    public boolean getAcknowledgeFromUser(String request) throws IOException {
        while(true) {
            writer.print(request + " (Y/N): ");
            StringBuilder buffer = new StringBuilder(32);
            while(true) {
                // Characters are read one at a time up to '\n', so only the current answer line is
                // consumed.
                int code = reader.read();
                if (code < 0)
                    throw new EOFException("terminal has been closed");
                else if (code == '\n')
                    break;
                else
                    buffer.append( (char)code );
            }

            // Trimming removes a trailing '\r' and spaces, so " YES\r" becomes "yes"; an empty or
            // unknown answer prints an error and asks again.
            String text = buffer.toString().trim().toLowerCase(Locale.ENGLISH);
            if (text.equals("y") || text.equals("ye") || text.equals("yes")) {
                return true;
            }
            if (text.equals("n") || text.equals("no") || text.equals("not")) {
                return false;
            }
            writer.println("**ERROR** Can't recognize your answer [" + text + ']');
        }
    }
}
