package pj.romshop.clientbase;

/**
 * App sections; each trailing note gives the section's label.
 */
public enum ActType {
	ActTools, // 软件
	ActBrush, // 刷机
	ActBattery, // 省电
	ActSetting, // 设置
	ActMemory,// 内存
}
