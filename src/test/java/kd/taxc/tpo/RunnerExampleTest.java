package kd.taxc.tpo;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.DataStore;
import kd.bos.host.Runner;

public class RunnerExampleTest {
    @Test
    public void theExampleScriptPlaysTheDepreciationJobs() throws Exception {
        DataStore.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Runner(new PrintStream(out, true, "UTF-8")).run(JSON.parseObject(new String(
                Files.readAllBytes(Paths.get("examples/depreciation.json")), StandardCharsets.UTF_8)));
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("tip: 数据保存成功"));
        assertTrue(text, text.contains("operation enable failed: 启用失败"));
        assertTrue(text, text.contains("operation delete failed: 删除失败"));
        assertTrue(text, text.contains("added tpo_depreciation"));
    }
}
