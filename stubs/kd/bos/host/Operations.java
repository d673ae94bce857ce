// Stand-in of the host platform: runs an operation on an entity: the operation plug-ins its
// metadata registers (prepare fields, validators), then the built-in action of the operation's
// type: "save" writes the store, "delete" removes, "update" sets the fields the metadata names,
// any other does nothing.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class Operations {
    /** The operation's type: from the metadata, or the key itself. */
    public static String typeOf(String entity, String opKey) {
        JSONObject op = Metadata.exists(entity) ? Metadata.of(entity).operation(opKey) : null;
        return op != null && op.getString("type") != null ? op.getString("type") : opKey;
    }

    /**
     * The option argument is never read in this stub, so settings passed in an OperateOption
     * change nothing here, unlike the platform's operation service, which reads them.
     */
    public static OperationResult execute(String entity, String opKey, DynamicObject[] objects, OperateOption option) {
        JSONObject op = Metadata.of(entity).operation(opKey);
        List<AbstractOperationServicePlugIn> plugins = Plugins.createAll(op);
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        // Only onPreparePropertys and onAddValidators are raised on the plug-ins in this stub,
        // while the platform's operation service also raises its transaction events, such as
        // beginOperationTransaction and afterExecuteOperationTransaction.
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepare);
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(validators);
        }
        ExtendedDataEntity[] data = new ExtendedDataEntity[objects.length];
        for (int i = 0; i < objects.length; i++) {
            data[i] = new ExtendedDataEntity(objects[i]);
        }
        Map<ExtendedDataEntity, String> errors = new LinkedHashMap<>();
        for (AbstractValidator validator : validators.getValidators()) {
            validator.setContext(entity, data, errors);
            validator.validate();
        }
        OperationResult result = new OperationResult();
        String type = typeOf(entity, opKey);
        for (ExtendedDataEntity d : data) {
            if (errors.containsKey(d)) {
                result.getAllErrorOrValidateInfo().add(errors.get(d));
                continue;
            }
            DynamicObject obj = d.getDataEntity();
            if ("delete".equals(type)) {
                DataStore.get().delete(entity, obj.getPkValue());
            } else if ("save".equals(type) || "update".equals(type)) {
                if ("update".equals(type) && op.getJSONObject("set") != null) {
                    op.getJSONObject("set").forEach(obj::set);
                }
                DataStore.get().save(obj);
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        result.setSuccess(errors.isEmpty());
        result.setMessage(String.join("\n", result.getAllErrorOrValidateInfo().toArray(new String[0])));
        return result;
    }

    /** Loads the objects by id, then runs the operation on them. */
    public static OperationResult executeByIds(String entity, String opKey, Object[] ids, OperateOption option) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject obj = DataStore.get().loadReference(entity, id);
            if (obj != null) {
                objects.add(obj);
            }
        }
        return execute(entity, opKey, objects.toArray(new DynamicObject[0]), option);
    }
}
