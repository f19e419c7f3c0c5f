/*
 * Contract for asking the user to confirm a request; true means yes.
 */
package com.talnolio.serversetup.cli.terminal;

import java.io.IOException;

public interface UserAcknowledger {
    boolean getAcknowledgeFromUser(String request) throws IOException;
}
