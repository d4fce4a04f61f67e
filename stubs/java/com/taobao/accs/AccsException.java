// Stand-in for the Taobao ACCS SDK (com.taobao.accs.AccsException), which no registry serves.
package com.taobao.accs;

public class AccsException extends Exception {
    public AccsException(String message) {
        super(message);
    }
}
