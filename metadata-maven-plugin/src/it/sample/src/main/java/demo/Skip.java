package demo; public class Skip {}
