/* Stand-in for the host's file-transfer handle: only its type is used here. */
package com.hp.nis.cfgmgr.drivers;

public interface IFileTransferHandle {
}
