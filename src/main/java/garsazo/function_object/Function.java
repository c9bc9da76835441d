package garsazo.function_object;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

///
/// \class	Function
///	\brief	函数对象：在对象上调用一个无参方法。
///
public class Function {
	public Function(Object object, Method method) {
		this.m_object = object;
		this.m_method = method;
		// The object's class may be private or anonymous while the method is public.
		this.m_method.setAccessible(true);
	}

	///
	///	\brief	调用该函数对象。
	///
	public void Call() {
		try {
			this.m_method.invoke(this.m_object);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		}
	}

	private Object m_object;
	private Method m_method;
}
