/*
 * Acknowledger used with -y: approves every request without reading input.
 */
package com.talnolio.serversetup.cli.terminal;

import java.io.IOException;

public class AutoAcknowledger implements UserAcknowledger {
    public boolean getAcknowledgeFromUser(String request) throws IOException {
        return true;
    }
}
