/*
 * Three levels, from narrow to large, describing a plan's data transfer profile.
 */
package com.torvevia.datafederator.server.engine.planinfo;

public enum DataTransferProfil {
	NARROW,
	MEDIUM,
	LARGE;
}
