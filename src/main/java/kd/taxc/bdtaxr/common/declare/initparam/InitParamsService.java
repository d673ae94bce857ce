package kd.taxc.bdtaxr.common.declare.initparam;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/**
 * The initial business parameters of a declaration of a template type.
 */
public class InitParamsService {

    /**
     * Returns a new builder on each call. Nothing is cached per template type.
     */
    public static InitParams getInitParams(String templateType) {
        return new InitParams(templateType);
    }

    /** Builds the business parameters of a request: organisation, period and template type. */
    public static class InitParams {
        private final String templateType;

        InitParams(String templateType) {
            this.templateType = templateType;
        }

        public Map<String, String> buildBizParam(DeclareRequestModel request) {
            Map<String, String> params = new HashMap<>();
            // String.valueOf writes a missing organisation id as the text "null" instead of
            // leaving the key out.
            params.put("orgid", String.valueOf(request.getOrgId()));
            params.put("skssqq", request.getSkssqq());
            params.put("skssqz", request.getSkssqz());
            // This is the type given to getInitParams. The request's own template type is not
            // consulted here.
            params.put("templatetype", templateType);
            return params;
        }
    }
}
