package kd.taxc.tpo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RunnerExampleTest {
    @Test
    public void theExampleScriptPlaysTheDepreciationJobs() throws Exception {
        String text = TestHost.playClean("examples/depreciation.json");
        assertTrue(text, text.contains("tip: 数据保存成功"));
        assertTrue(text, text.contains("operation enable failed: 启用失败"));
        assertTrue(text, text.contains("operation delete failed: 删除失败"));
        assertTrue(text, text.contains("added tpo_depreciation"));
    }
}
