package com.fenrifen.common.controller;

import static org.junit.Assert.*;

import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.i18n.FixedLocaleResolver;

import com.fenrifen.common.util.page.PageControl;

public class CommonControllerTest {

	private final CommonController controller = new CommonController();

	@Test
	public void parameterMapFromQueryAndPutBody() {
		MockHttpServletRequest get = new MockHttpServletRequest("GET", "/x");
		get.addParameter("q", " 1+1=2 ");
		get.setContent("k=body".getBytes());
		Map map = controller.getParameterMap(get);
		assertEquals(1, map.size());
		assertEquals("1+1=2", map.get("q"));

		MockHttpServletRequest put = new MockHttpServletRequest("PUT", "/x");
		put.setContent("k=a=b&cn=%E4%BD%A0&name=body&=x&k2=50%".getBytes());
		put.addParameter("name", "override");
		map = controller.getParameterMap(put);
		assertEquals("a=b", map.get("k"));
		assertEquals("\u4F60", map.get("cn"));
		assertEquals("override", map.get("name"));
		assertEquals("50%", map.get("k2"));
		assertFalse(map.containsKey(""));
	}

	@Test
	public void pageControl() {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.addParameter("page", "3");
		req.addParameter("rows", "20");
		req.addParameter("sidx", "name");
		req.addParameter("sord", "DESC");
		PageControl pc = controller.getPageControl(req);
		assertEquals(2, pc.getPagenum());
		assertEquals(20, pc.getPagesize());
		assertEquals("name", pc.getSortfield());
		assertEquals(2, pc.getSortorder());
		req = new MockHttpServletRequest();
		req.addParameter("sord", "asc");
		assertEquals(1, controller.getPageControl(req).getSortorder());
	}

	@Test
	public void messagesInRequestLocale() {
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
		ctx.registerBean("messageSource", ResourceBundleMessageSource.class, () -> {
			ResourceBundleMessageSource ms = new ResourceBundleMessageSource();
			ms.setBasename("fenrifen_messages");
			ms.setFallbackToSystemLocale(false);
			return ms;
		});
		ctx.registerBean(CommonController.class);
		ctx.refresh();
		CommonController c = ctx.getBean(CommonController.class);

		MockHttpServletRequest zh = new MockHttpServletRequest();
		zh.setAttribute(DispatcherServlet.LOCALE_RESOLVER_ATTRIBUTE, new FixedLocaleResolver(Locale.SIMPLIFIED_CHINESE));
		c.success(zh);
		assertEquals("\u64CD\u4F5C\u6210\u529F", zh.getAttribute("INFO_MESSAGE"));

		MockHttpServletRequest en = new MockHttpServletRequest();
		en.setAttribute(DispatcherServlet.LOCALE_RESOLVER_ATTRIBUTE, new FixedLocaleResolver(Locale.US));
		c.error(en, "common.success");
		assertEquals("Success", en.getAttribute("ERROR_MESSAGE"));
		assertNull(en.getAttribute("INFO_MESSAGE"));
		ctx.close();
	}
}
