/*
 * Keeps a static list of tasks loaded from /task.bin, with a state byte for each task. It turns
 * the tasks whose state is 1 into wrapped display lines. load must run before the other methods,
 * which all read the arrays it creates.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class TaskTable
{
    private static String[] names;
    private static String[] descriptions;
    public static byte[] states;
    
    public TaskTable()
      {
        super();
    }
    
    public static void load()
    {
        DataInputStream dataInput = new DataInputStream(TaskTable.class.getResourceAsStream("/task.bin"));
        try
        {
            // The signed count byte sizes all three arrays, and states starts all zero. Any read
            // error is swallowed, which leaves whatever was set up to that point.
            int count = dataInput.readByte();
            TaskTable.states = new byte[count];
            TaskTable.names = new String[count];
            TaskTable.descriptions = new String[count];
            for (int loop = 0; loop < count; ++loop)
            {
                TaskTable.names[loop] = GraphicsUtil.readString(dataInput);
                TaskTable.descriptions[loop] = GraphicsUtil.readString(dataInput);
            }
            dataInput.close();
        }
        catch (Exception ex)
        {
        }
    }
    
    public static final int findTask(String name)
    {
        // Names are matched exactly in load order, so the first equal name wins, and -1 means no
        // match.
        for (int loop = 0; loop < TaskTable.names.length; ++loop)
        {
            if (name.equals(TaskTable.names[loop]))
            {
                return loop;
            }
        }
        return -1;
    }
    
    public static void resetStates()
    {
        for (int loop = 0; loop < TaskTable.states.length; ++loop)
        {
            TaskTable.states[loop] = 0;
        }
    }
    
    public static String[] getActiveTasks()
    {
        Vector taskList = new Vector();
        for (int loop = 0; loop < TaskTable.states.length; ++loop)
        {
            if (TaskTable.states[loop] == 1)
            {
                int markerStart;
                String task = TaskTable.descriptions[loop];
                // Only the first $...$ marker is replaced. For a W marker that names a known item,
                // "Get $Wherb$ now" while holding 3 becomes "Get 3 now". Any other marker becomes
                // 0.
                if ((markerStart = task.indexOf('$')) != -1)
                {
                    int markerEnd;
                    // If there is no closing $, markerEnd is -1 and substring throws.
                    String marker = task.substring(markerStart, (markerEnd = task.indexOf('$', markerStart + 1)) + 1);
                    char type = marker.charAt(1);
                    String name = marker.substring(2, marker.length() - 1);
                    // $W物品名$ 替换为该物品的持有数量
                    int count = 0;
                    short goodsId;
                    if (type == 'W' && (goodsId = GameData.getGoodsIdByName(name)) != -1)
                    {
                        count = GameCanvas.gameData.findItemCount(2, goodsId);
                    }
                    StringBuffer taskBuf = new StringBuffer();
                    taskBuf.append(task.substring(0, markerStart));
                    taskBuf.append(count);
                    taskBuf.append(task.substring(markerEnd + 1));
                    task = taskBuf.toString();
                }
                // Each active task is wrapped to width 156 with GameCanvas.font, and its lines are
                // added in task order.
                String[] taskLines = GraphicsUtil.wrapText(GameCanvas.font, task, 156);
                for (int x = 0; x < taskLines.length; ++x)
                {
                    taskList.addElement(taskLines[x]);
                }
            }
        }
        // When no task is active, the result is a single fixed placeholder line rather than an
        // empty array.
        if (taskList.size() == 0)
          {
            return new String[] { "\u6ca1\u6709\u4efb\u52a1" };
        }
        String[] taskStrings = new String[taskList.size()];
        taskList.copyInto(taskStrings);
        return taskStrings;
    }
}
