package demo; public class AppTest {}
