// Build step: the data-binding layout pass (what the Android Gradle plugin does before aapt).
// It strips the <layout> wrappers out of res/layout into a copy that aapt can read, writes the
// layout info that the annotation processor reads, and generates the binding base classes.
// Arguments: package, res folder, output folder, adapters' base-class log folder, Java output.
import android.databinding.tool.BaseDataBinder;
import android.databinding.tool.DataBindingBuilder;
import android.databinding.tool.LayoutXmlProcessor;
import android.databinding.tool.store.LayoutInfoInput;
import android.databinding.tool.writer.JavaFileWriter;

import java.io.File;
import java.util.List;

import static java.util.Collections.emptyList;

public class DataBindingLayouts {
    public static void main(String[] args) throws Exception {
        String pkg = args[0];
        File out = new File(args[2]);
        File layoutInfo = new File(out, "layout-info");
        File classInfo = new File(out, "class-info");
        JavaFileWriter writer = new DataBindingBuilder().createJavaFileWriter(new File(args[4]));
        // The identity lambda maps each generated file back to itself as its source; the final
        // true makes the processor emit androidx classes.
        LayoutXmlProcessor processor = new LayoutXmlProcessor(pkg, writer, file -> file, true);
        // A full, non-incremental pass from the res folder into out/res. View binding is off and
        // data binding is on.
        processor.processResources(new LayoutXmlProcessor.ResourceInput(false, new File(args[1]), new File(out, "res")), false, true);
        // Must run before BaseDataBinder, which reads these layout-info files back.
        processor.writeLayoutInfoFiles(layoutInfo);
        // Takes its layouts from the folder just written and writes class info and a log under
        // out.
        new BaseDataBinder(new LayoutInfoInput(new LayoutInfoInput.Args(emptyList(), emptyList(), layoutInfo,
                List.of(new File(args[3])), classInfo, new File(out, "log"), pkg, false, null, true, false, true)), null)
                .generateAll(writer);
    }
}
