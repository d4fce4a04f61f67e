// Stand-in for the UT analytics SDK (com.ut.mini.crashhandler.IUTCrashCaughtListner), which no registry
// serves. The app only returns it (as null); the stand-in installs no crash handler.
package com.ut.mini.crashhandler;

public interface IUTCrashCaughtListner {
}
