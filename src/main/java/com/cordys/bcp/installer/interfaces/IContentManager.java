package com.cordys.bcp.installer.interfaces;

/**
 * A part of an installation: it prepares, installs, uninstalls and rolls back its content. The
 * two int arguments are the NOM nodes of the content item and of its state.
 */
public interface IContentManager
{
	boolean prepare(IOperationContext context, int contentItemNode, int stateItemNode);

	boolean install(IOperationContext context, int contentItemNode, int stateItemNode);

	boolean uninstall(IOperationContext context, int contentItemNode, int stateItemNode);

	void rollback(IOperationContext context, int contentItemNode, int stateItemNode);

	String getErrorMessage();
}
