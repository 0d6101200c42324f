/* Stand-in for the tree mod's ShapeFileConverter: the export data it keeps between runs. */
package tannyjung.tanshugetrees_handcode.systems.tree_generator;

import java.util.ArrayList;
import java.util.List;

public class ShapeFileConverter {
    public static final List<String> export_data = new ArrayList<>();
}
