package kd.taxc.tpo.common.utils;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * Base of the save operation plug-ins of records that carry a validity period (startdate and
 * enddate). Subclasses add their validators in onAddValidators after calling super; the end date
 * of a record is settled there by the subclass (an empty end is open-ended).
 */
public abstract class AbstractEndDateUpdateSavePlugin extends AbstractOperationServicePlugIn {
}
