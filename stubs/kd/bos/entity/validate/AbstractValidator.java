// Stand-in of the host platform: a validator over an operation's batch; each message it adds
// makes its data entity fail the operation.
package kd.bos.entity.validate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String entityKey;
    private Map<ExtendedDataEntity, String> errors = new LinkedHashMap<>();

    /** Called by the host before validate(). */
    public void setContext(String entityKey, ExtendedDataEntity[] dataEntities, Map<ExtendedDataEntity, String> errors) {
        this.entityKey = entityKey;
        this.dataEntities = dataEntities;
        this.errors = errors;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.merge(dataEntity, message, (a, b) -> a + "\n" + b);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }
}
