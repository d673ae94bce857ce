package kd.taxc.bdtaxr.common.declare.initparam;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/**
 * The initial parameters of a declaration page of a template type.
 */
public class InitParamsService {

    public static InitParams getInitParams(String templateType) {
        return new InitParams(templateType);
    }

    /** Builds the business map of a request: its declaration, organisation, type and period. */
    public static class InitParams {
        private final String templateType;

        InitParams(String templateType) {
            this.templateType = templateType;
        }

        public Map<String, String> buildBizParam(DeclareRequestModel request) {
            Map<String, String> map = new HashMap<>(8);
            map.put("id", String.valueOf(request.getId()));
            map.put("orgId", String.valueOf(request.getOrgId()));
            map.put("templateType", templateType);
            map.put("skssqq", request.getSkssqq());
            map.put("skssqz", request.getSkssqz());
            return map;
        }
    }
}
