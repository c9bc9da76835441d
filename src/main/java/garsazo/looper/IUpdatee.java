package garsazo.looper;

///
/// \interface IUpdatee
///	\brief	需要定时更新的上下文接口。
///
public interface IUpdatee {
	///
	///	\brief	定时更新。
	///	\return 是否继续调用该接口。
	///
	public Boolean Update();
}
