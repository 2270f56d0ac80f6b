package hsl.p2pipcam.wvrdbg;
import android.widget.ListView;
import android.widget.TextView;
import hsl.lugwayhome.R;
import hsl.p2pipcam.AppTestBase;
import hsl.p2pipcam.fragment.MainActivity;
import hsl.p2pipcam.manager.Device;
import org.junit.Test;
public class DbgTest extends AppTestBase {
	@Test public void dbg() {
		store(WVR, 1);
		MainActivity main = startApp();
		for (int k = 0; k < 20; k++) {
			idleFor(200); try { Thread.sleep(100);} catch (Exception e) {}
			ListView list = (ListView) main.findViewById(R.id.list_devices);
			System.out.println("DBG dev=" + device(WVR) + " st=" + (device(WVR)==null?-2:device(WVR).getStatus()) + " uid=" + (device(WVR)==null?-2:device(WVR).getUserid()) + " count=" + list.getCount());
			for (int i = 0; i < list.getCount(); i++) {
				Object o = list.getItemAtPosition(i);
				System.out.println("DBG item " + i + " " + o + " " + (o instanceof Device ? ((Device)o).getStatus() + " " + ((TextView)list.getAdapter().getView(i,null,list).findViewById(R.id.device_status_item)).getText():""));
			}
		}
	}
}
