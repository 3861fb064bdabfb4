// Stand-in for the task management type of the application server, which no registry serves.
// The controller only declares a variable of this type, so it has no members.
package com.sap.bpm.tm.api;

public interface SubstitutionRuleManager {
}
