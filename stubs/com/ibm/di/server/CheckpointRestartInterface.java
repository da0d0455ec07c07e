// Stand-in for the host that loads connectors: checkpoint and restart of a connector.
package com.ibm.di.server;

import com.ibm.di.entry.Entry;

public interface CheckpointRestartInterface {
	boolean isCheckpointRestartEnabled(int workflowMode);

	Entry getCheckpointInformation() throws Exception;

	void prepareForRestart(ALState alState, Entry restartProps, int workflowMode) throws Exception;
}
