// Stand-in for the host that loads connectors: the state that the host hands to prepareForRestart.
package com.ibm.di.server;

public class ALState {
}
