package com.valmeren.applicationconnector.catsclouder.heartbeat;

import com.valmeren.applicationconnector.catsclouder.interfaces.IProcessCommand;

/**
 * This class is an interface which implements the processing of commands for
 * this Cluster node.
 */
public interface IProcessHeartbeatCommand extends IProcessCommand {
}
