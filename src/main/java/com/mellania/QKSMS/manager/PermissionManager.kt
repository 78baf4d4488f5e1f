/*
 * An empty class that can be created directly or through injection; MainActivity passes a new one
 * to Navigator.
 */
package com.mellania.QKSMS.manager

import javax.inject.Inject

class PermissionManager @Inject constructor()
