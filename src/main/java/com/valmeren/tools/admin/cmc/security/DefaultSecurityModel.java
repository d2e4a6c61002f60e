package com.valmeren.tools.admin.cmc.security;

import com.valmeren.tools.admin.cmc.DefaultModel;

/**
 * Table model of the security property tables: rows of text that are changed through the edit
 * dialogs, never in the table itself.
 */
class DefaultSecurityModel extends DefaultModel {
}
