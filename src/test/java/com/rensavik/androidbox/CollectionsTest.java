package com.rensavik.androidbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.rensavik.androidbox.common.AppListItemData;
import com.rensavik.androidbox.sqlite.CollectDataDao;

/** J22: a collected web link is listed, known as collected, and gone after delete. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

	@Test
	public void collectThenUncollectWebLink() {
		CollectDataDao dao = CollectDataDao.getInstance(RuntimeEnvironment.getApplication());
		assertTrue(dao.queryWebExit("http://www.giftbox.example/zq/1", "专区"));
		dao.insertWeb("http://www.giftbox.example/zq/1", "专区", 1);
		assertFalse(dao.queryWebExit("http://www.giftbox.example/zq/1", "专区"));
		List<AppListItemData> webs = dao.queryCollectWeb();
		assertEquals(1, webs.size());
		dao.delete(webs.get(0).getId());
		assertTrue(dao.queryCollectWeb().isEmpty());
	}
}
